3/m1.map,/tile.png
0 2,2
d1,3,5
<4,u,6,6,5
4攻城开始,800,false
I
c
p2
N
