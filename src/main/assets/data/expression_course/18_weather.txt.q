// expression|sound
On aurinkoista.|e18_1
Sataa lunta.|e18_2
