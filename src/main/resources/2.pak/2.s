3/m1.map,/tile.png
0 1,1
d1,3,5
<4,u,6,6,5
4攻城开始,800,false
I
p2
N
