// expression|sound
Hei, mitä kuuluu?|e2_1
Hyvää huomenta!|e2_2
