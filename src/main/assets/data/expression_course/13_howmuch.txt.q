// expression|sound
Paljonko kynä maksaa?|e13_1
Se maksaa kaksi euroa.|e13_2
