-- Stand-in for the Imito Touch UI addon's core (the real addon is not shipped here).
WoWImito = WoWImito or {}
