// expression|sound
Pöydällä on kuppi.|e19_1
Puistossa on kaksi koiraa.|e19_2
