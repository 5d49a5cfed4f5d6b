3/m1.map,/tile.png
0 1,1
d1,2,2
<4,u,6,6,2
I
p1
N
