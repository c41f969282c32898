# -*- coding: utf-8 -*-
# The shipped stages for mklevels.py: '#' wall, 'A' armadillo, 'C' coin, 'F'/'G'/'H' fruit1/2/3,
# 'M'/'N' Monster1/2, ' ' empty.
# Descriptions: one line each, "\n" (the two characters) breaks a line in the stage intro.

def apply_codes(codes):
    # tile codes (CodeTable; world-api.md): (layer, code); everything on layer 0, layer 1 stays empty
    codes['#'] = (0, 44); codes['A'] = (0, 1); codes['C'] = (0, 4)
    codes['F'] = (0, 45); codes['G'] = (0, 46); codes['H'] = (0, 47)     # fruit1/2/3 (100/200/300 points)
    codes['M'] = (0, 2); codes['N'] = (0, 3)                            # Monster1, Monster2

CHAPTERS = [
 dict(names=['Desert Trail', 'Sendero del desierto'], difficulty=0, unlock=0, stages=[
  dict(names=['First Roll', 'Primer giro'], bg=0,
       desc=['Roll to every coin.\\nWalls stop you.', 'Rueda hasta cada moneda.\\nLos muros te paran.'],
       map=['########',
            '#A    C#',
            '#      #',
            '#C     #',
            '#     C#',
            '########']),
  dict(names=['Fruit Stand', 'Puesto de fruta'], bg=1,
       desc=['Fruit gives extra points.', 'La fruta da puntos extra.'],
       map=['#########',
            '#A     C#',
            '#   #   #',
            '#  F#   #',
            '#   #   #',
            '#C     C#',
            '#########']),
  dict(names=['Watch Out', 'Cuidado'], bg=2,
       desc=['A monster walks here.\\nDo not touch it!', 'Aquí anda un monstruo.\\n¡No lo toques!'],
       map=['##########',
            '#A      C#',
            '#        #',
            '######## #',
            '#M       #',
            '#C      F#',
            '##########']),
 ]),
 dict(names=['Canyon Run', 'Carrera del cañón'], difficulty=1, unlock=2, stages=[
  dict(names=['Zigzag', 'Zigzag'], bg=3,
       desc=['Plan each roll.', 'Planea cada giro.'],
       map=['##########',
            '#A   #  C#',
            '#    #   #',
            '#        #',
            '###   #  #',
            '#C    #  #',
            '#   G    #',
            '##########']),
  dict(names=['Gold Vault', 'Cámara de oro'], bg=0,
       desc=['The last of the gold.', 'El último oro.'],
       map=['###########',
            '#C   #    #',
            '#    #  N #',
            '#         #',
            '#A  ###  C#',
            '#         #',
            '#H   C   C#',
            '###########']),
 ]),
]
