@echo off
rem Starts Chrome on the mod's own browser profile, as the mod does, for when it can't start it.
rem Set CHROME to chrome.exe and GAME_DIR to the game folder (the one holding mods\).
rem Anything after the script name, such as a URL, is handed on to Chrome.
set "CHROME=C:\Program Files\Google\Chrome\Application\chrome.exe"
set "GAME_DIR=%APPDATA%\.minecraft"

rem The flags keep Chrome painting while another window covers it; the mod finds this Chrome
rem again by the broadcat2-browser folder in its command line.
start "" "%CHROME%" --disable-features=CalculateNativeWinOcclusion --disable-backgrounding-occluded-windows --disable-renderer-backgrounding --disable-background-timer-throttling "--user-data-dir=%GAME_DIR%\broadcat2-browser" %*
