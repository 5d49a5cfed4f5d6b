3/m1.map,/tile.png
0 2,2
d2,3,5
<4,u,6,6,5
I
c
p2
N
