// expression|sound
Hän pitää kookoksesta.|e8_1
Minä pidän omenoista.|e8_2
