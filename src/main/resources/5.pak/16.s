3/m1.map,/tile.png
0 2,2
d1,2,1
<4,u,6,6,1
I
c
p2
N
