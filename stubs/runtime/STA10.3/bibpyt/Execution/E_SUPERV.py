# Placeholder for the solver's supervisor: the stand-in waster.exe only checks that it is there.
