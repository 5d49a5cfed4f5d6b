3/m1.map,/tile.png
0 1,1
d1,2,5
<4,u,6,6,5
I
p2
N
