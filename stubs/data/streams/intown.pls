[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/streams/live
Title1=InTown Radio
Length1=-1
Version=2
