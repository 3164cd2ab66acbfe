// expression|sound
Hän on palomies.|e9_1
Äitini on lääkäri.|e9_2
