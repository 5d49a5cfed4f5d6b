3/m1.map,/tile.png
0 2,2
d2,3,4
<4,u,6,6,4
I
c
p2
N
