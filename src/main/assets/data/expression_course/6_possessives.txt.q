// expression|sound
Hänellä on kissa.|e6_1
Hänen kissansa on kiva.|e6_2
