// expression|sound
Pidätkö kissoista?|e10_1
Kyllä, pidän.|e10_2
