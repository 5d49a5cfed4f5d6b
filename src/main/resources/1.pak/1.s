3/m1.map,/tile.png
0 2,2
<1,l,5,5,1
<2,r,7,6,1
I
c
p1
10,1,守将,来者何人 胆敢闯我城池,0
7kills,0
9kills<1
O0,1,true
a
8kills,1
N
