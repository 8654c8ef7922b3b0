#!/usr/bin/env bash
# Starts the stand-ins for what lies outside PeltaRen, all on this machine only, and stops them on exit:
# the sign-in and radio servers (Servers.java), the download site (python3 -m http.server on 8080)
# serving the shop's plugins and skin built here from stubs/plugins and stubs/skins and the news
# pages of stubs/news, and the microphone (tone.py) feeding the capture pipe of the audio device (asound.conf).
# Run from the project's root after `mvn package`; the client runs in run/ (see README.md).
set -e
cd "$(dirname "$0")/.."
out=stubs/run
mkdir -p $out/classes $out/web/plugins $out/web/skins run

# The shop's plugins and skin
javac -d $out/classes -cp target/classes stubs/plugins/shop/*.java
for plugin in CopyrightPlate ControlPanel; do
	(cd $out/classes && jar --create --file ../web/plugins/$plugin.jar --main-class shop.$plugin shop/$plugin*.class)
done
jar --create --file $out/web/skins/LightAlan.jar -C stubs/skins LightAlan

# The news page of the login window
cp -r stubs/news $out/web/

# The sign-in server's certificate, and the client's trust store for it
if [ ! -f $out/truststore.p12 ]; then
	keytool -genkeypair -alias peltaren -keyalg RSA -validity 365 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
		-keystore $out/keystore.p12 -storetype PKCS12 -storepass peltaren
	keytool -exportcert -alias peltaren -keystore $out/keystore.p12 -storepass peltaren -file $out/peltaren.cer
	keytool -importcert -noprompt -alias peltaren -file $out/peltaren.cer -keystore $out/truststore.p12 -storetype PKCS12 -storepass peltaren
fi

# The microphone
[ -p run/capture.raw ] || mkfifo run/capture.raw

trap 'kill $(jobs -p) 2>/dev/null' EXIT
python3 stubs/tone.py run/capture.raw &
python3 -m http.server 8080 --bind 127.0.0.1 --directory $out/web > $out/web.log 2>&1 &
java -Djavax.net.ssl.keyStore=$out/keystore.p12 -Djavax.net.ssl.keyStorePassword=peltaren \
	stubs/Servers.java stubs/users.txt stubs/catalogue.txt $out/web
