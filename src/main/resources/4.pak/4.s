3/m1.map,/tile.png
0 2,2
d1,2,4
<4,u,6,6,4
I
c
p2
N
