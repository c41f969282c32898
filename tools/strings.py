# -*- coding: utf-8 -*-
# String table for text_eng.res / text_spa.res: index -> (English, Spanish). Used by mkres.py.
# The index is what the code reads (AGR.paletteTable.strings[i]); comments say where.
# Length limits (char buffers): 21/22 < 30 (PlayScreen.textBuffer); 81-83 < 10 (GameMenuScreen.scratch).
S = {
  0: ("Stage Complete!", "¡Nivel superado!"),              # LevelScreen title
  1: ("Congratulations!", "¡Felicidades!"),                # story screens 151/153/154 title
  2: ("Demo Over", "Fin de la demo"),                      # story screen 152 title
  3: ("Quit", "Salir"),                                     # main menu; pause menu when saving failed
  4: ("Save and Quit", "Guardar y salir"),                  # pause menu
  5: ("Help", "Ayuda"),                                     # main menu, help menu title
  6: ("Loading...", "Cargando..."),
  7: ("Level", "Nivel"),                                    # records column
  8: ("Level", "Nivel"),                                    # "Level c-s" title
  9: ("Not enough memory:\nprogress cannot be saved.", "Memoria insuficiente:\nno se puede guardar\nel progreso."),
  10: ("Locked", "Bloqueado"),                             # locked chapter/stage name
  11: ("Paused", "Pausa"),
  12: ("Please wait", "Espera, por favor"),
  13: ("No", "No"),
  14: ("Off", "No"),
  15: ("On", "Sí"),
  16: ("OK", "Aceptar"),
  17: ("Options", "Opciones"),
  18: ("Paused", "Pausa"),                                  # pause menu title
  19: ("Continue", "Continuar"),
  20: ("Restart Level", "Reiniciar nivel"),
  21: ("1 or 3: look\naround.", "1 o 3: mirar\nel mapa."),
  22: ("1 or 3: stop\nlooking around.", "1 o 3: dejar\nde mirar."),
  23: ("Tips", "Consejos"),
  24: ("Effects only", "Solo efectos"),                    # sound mode 1
  25: ("presents", "presenta"),                             # under the publisher logo
  26: ("Yes", "Sí"),
  27: ("Sound", "Sonido"),
  28: ("Records", "Récords"),
  29: ("Level Records", "Récords por nivel"),
  30: ("Summary", "Resumen"),
  31: ("Chapters", "Capítulos"),
  32: ("Level Statistics", "Estadísticas"),
  33: ("Choose Chapter", "Elige capítulo"),
  34: ("Choose Level", "Elige nivel"),
  35: ("Reset Progress", "Borrar progreso"),
  36: ("Best time:", "Mejor tiempo:"),
  37: ("Fewest moves:", "Menos movimientos:"),
  38: ("Best score:", "Mejor puntuación:"),
  39: ("Time", "Tiempo"),
  40: ("Moves", "Movs."),
  41: ("Score", "Puntos"),
  42: ("Tries", "Intentos"),
  43: ("Tries:", "Intentos:"),
  44: ("Wins", "Ganados"),
  45: ("Play time", "Tiempo"),
  46: ("Play time:", "Tiempo jugado:"),
  47: ("Chapter", "Capítulo"),
  48: ("Score", "Puntos"),
  49: ("Played:", "Jugados:"),
  50: ("Solved:", "Resueltos:"),
  51: ("Chapters open:", "Capítulos abiertos:"),
  52: ("Levels to unlock:", "Niveles por abrir:"),
  53: ("Total play time:", "Tiempo total:"),
  54: ("Total score:", "Puntuación total:"),
  55: ("Saved game: %d-%d", "Partida guardada: %d-%d"),
  56: ("Continue", "Continuar"),
  57: ("Play", "Jugar"),
  58: ("Difficulty:", "Dificultad:"),
  59: ("Level records", "Récords del nivel"),
  60: ("Solve it to set records.", "Resuélvelo para\nfijar récords."),
  61: ("Solve %d more level\nto unlock.", "Resuelve %d nivel más\npara abrirlo."),
  62: ("Solve %d more levels\nto unlock.", "Resuelve %d niveles\nmás para abrirlo."),
  63: ("Chapter locked", "Capítulo bloqueado"),
  64: ("Solve %d more level\nto unlock.", "Resuelve %d nivel más\npara abrirlo."),
  65: ("Solve %d more levels\nto unlock.", "Resuelve %d niveles\nmás para abrirlo."),
  66: ("Level locked", "Nivel bloqueado"),
  67: ("Progress", "Progreso"),
  68: ("Finish the chapters\nbefore.", "Termina los capítulos\nanteriores."),
  69: ("Preview", "Vista previa"),
  70: ("Finish the levels before.", "Termina los niveles\nanteriores."),
  71: ("Bonus", "Bonificación"),
  72: ("New record!", "¡Nuevo récord!"),
  73: ("Value", "Valor"),                                # LevelScreen tally: columns 75 73 74, rows 76-80 (keep short)
  74: ("Pts.", "Ptos."),
  75: ("Best", "Mejor"),
  76: ("Coins", "Monedas"),
  77: ("Time", "Tiempo"),
  78: ("Moves", "Movs."),
  79: ("Score", "Puntos"),
  80: ("Total", "Total"),
  81: ("Easy", "Fácil"),
  82: ("Medium", "Normal"),
  83: ("Hard", "Difícil"),
  84: ("Language", "Idioma"),
  85: ("English", "English"),
  86: ("Español", "Español"),
  87: ("Up", "Arriba"),
  88: ("Down", "Abajo"),
  89: ("Left", "Izquierda"),
  90: ("Right", "Derecha"),
  91: ("Undo", "Deshacer"),
  92: ("Time", "Tiempo"),
  93: ("Moves", "Movimientos"),
  94: ("How to Play", "Cómo jugar"),
  95: ("Obstacles", "Obstáculos"),
  96: ("Dangers", "Peligros"),
  97: ("Specials", "Especiales"),
  98: ("About", "Acerca de"),
  99: ("Chapter", "Capítulo"),
  100: ("Press a key to go on", "Pulsa una tecla"),
  101: ("Armadillo Gold Rush", "Armadillo Gold Rush"),
  102: ("Back", "Volver"),
  103: ("Menu", "Menú"),
  104: ("Score", "Puntos"),
  105: ("Back", "Volver"),                                 # left soft key
  106: ("Select", "Elegir"),                               # right soft key
  107: ("Menu", "Menú"),                                   # play: left soft key
  108: ("Look", "Mirar"),                                  # play: look around
  109: ("Resume", "Seguir"),                               # pause: left soft key
  110: ("Exit", "Salir"),                                  # main menu: left soft key
  111: ("Done", "Listo"),                                  # look-around: soft key
  112: ("Enable sound?", "¿Activar el sonido?"),
  113: ("Ask for sound", "Preguntar sonido"),              # option: sound question at start
  114: ("Starting %d-%d2 will\nerase your saved game\nat %d-%d1.", "Empezar %d-%d2 borrará\ntu partida guardada\nen %d-%d1."),
  115: ("Start", "Empezar"),
  116: ("New Game", "Nueva partida"),
  117: ("left soft key", "tecla izquierda"),                # {LEFT} in help
  118: ("right soft key", "tecla derecha"),                 # {RIGHT} in help
}
