3/m1.map,/tile.png
0 1,1
d1,2,1
<4,u,6,6,1
I
p2
N
