3/m1.map,/tile.png
0 1,1
d2,3,5
<4,u,6,6,5
I
p1
N
