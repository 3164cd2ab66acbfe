// expression|sound
Hänellä on isot silmät.|e4_1
Hän on pitkä.|e4_2
