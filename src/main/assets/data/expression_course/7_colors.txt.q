// expression|sound
Hänen shortsinsa ovat siniset.|e7_1
Minun hattuni on punainen.|e7_2
