// expression|sound
Voinko istua tähän?|e16_1
Saanko vettä?|e16_2
