<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
    <key>radios</key>
    <array>
        <dict>
            <key>title</key><string>Radio Popular</string>
            <key>description</key><string>La radio de todos</string>
            <key>stream</key><string>https://www.station.example/app/stream.wav</string>
            <key>img</key><string>https://www.station.example/logos/popular.png</string>
            <key>urlHome</key><string>https://www.station.example/page/index.html?app=lapopu</string>
            <key>urlParam</key><string>app=lapopu</string>
            <key>hasAd</key><false/>
            <key>playEvent</key><string>Play Popular</string>
            <key>stopEvent</key><string>Stop Popular</string>
        </dict>
        <dict>
            <key>title</key><string>Popular Noticias</string>
            <key>description</key><string>Noticias las 24 horas</string>
            <key>stream</key><string>https://www.station.example/app/stream.wav?radio=2</string>
            <key>img</key><string>https://www.station.example/logos/noticias.png</string>
            <key>urlHome</key><string>https://www.station.example/page/index.html?app=lapopu&amp;radio=2</string>
            <key>urlParam</key><string>app=lapopu</string>
            <key>hasAd</key><false/>
            <key>playEvent</key><string>Play Noticias</string>
            <key>stopEvent</key><string>Stop Noticias</string>
        </dict>
        <dict>
            <key>title</key><string>Radio sin stream</string>
            <key>description</key><string>Le falta el stream, la app la deja fuera</string>
            <key>img</key><string>https://www.station.example/logos/popular.png</string>
        </dict>
    </array>
    <key>configuration</key>
    <dict>
        <key>profileUrl</key><string>https://www.station.example/page/profile.html</string>
        <key>mensajeroUrl</key><string>https://www.station.example/page/mensajero.html</string>
        <key>drawsUrl</key><string>https://www.station.example/page/participa.html</string>
    </dict>
</dict>
</plist>
