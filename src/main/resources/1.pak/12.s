3/m1.map,/tile.png
0 2,2
d3,4,2
<4,u,6,6,2
I
c
p2
N
