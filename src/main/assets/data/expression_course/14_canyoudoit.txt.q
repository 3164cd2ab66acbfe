// expression|sound
Osaan puhua englantia.|e14_1
Osaatko uida?|e14_2
