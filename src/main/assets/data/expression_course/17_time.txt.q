// expression|sound
Kello on kuusi.|e17_1
Paljonko kello on?|e17_2
