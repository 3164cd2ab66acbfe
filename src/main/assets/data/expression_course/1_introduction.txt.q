// expression|sound
Mikä sinun nimesi on?|e1_1
Minun nimeni on Daniel.|e1_2
