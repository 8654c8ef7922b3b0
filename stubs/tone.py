# Stand-in for the microphone: feeds a 440 Hz tone (8 kHz, 16-bit little-endian mono) into the
# capture pipe named on the command line, at the pace a sound card would deliver it.
import math
import struct
import sys
import time

frame = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * 440 * i / 8000))) for i in range(160))
while True:
    try:
        with open(sys.argv[1], 'wb') as pipe:
            while True:
                pipe.write(frame)
                pipe.flush()
                time.sleep(0.02)
    except BrokenPipeError:
        pass
