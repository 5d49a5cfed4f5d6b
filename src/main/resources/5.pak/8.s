3/m1.map,/tile.png
0 1,1
d2,3,3
<4,u,6,6,3
I
p2
N
