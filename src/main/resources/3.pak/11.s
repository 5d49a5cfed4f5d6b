3/m1.map,/tile.png
0 2,2
d2,3,1
<4,u,6,6,1
I
c
p1
N
