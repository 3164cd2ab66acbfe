// expression|sound
Voitko auttaa minua?|e15_1
Avaa ikkuna, kiitos.|e15_2
