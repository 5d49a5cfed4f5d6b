3/m1.map,/tile.png
0 2,2
d1,2,3
<4,u,6,6,3
I
c
p1
N
