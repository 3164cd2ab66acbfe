// expression|sound
Kuinka monta karkkia söit?|e12_1
Söin kolme karkkia.|e12_2
