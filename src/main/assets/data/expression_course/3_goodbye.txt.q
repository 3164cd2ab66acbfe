// expression|sound
Hei hei!|e3_1
Nähdään huomenna!|e3_2
