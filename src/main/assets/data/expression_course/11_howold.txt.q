// expression|sound
Kuinka vanha sinä olet?|e11_1
Olen kymmenen vuotta vanha.|e11_2
