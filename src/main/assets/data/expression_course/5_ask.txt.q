// expression|sound
Mitä nämä ovat?|e5_1
Nämä ovat kyniä.|e5_2
