3/m1.map,/tile.png
0 2,2
d2,3,2
<4,u,6,6,2
I
c
p1
N
