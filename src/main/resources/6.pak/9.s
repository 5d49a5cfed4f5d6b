3/m1.map,/tile.png
0 2,2
d3,4,4
<4,u,6,6,4
I
c
p1
N
