3/m1.map,/tile.png
0 1,1
d3,4,4
<4,u,6,6,4
I
p1
N
