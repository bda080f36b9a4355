#!/usr/bin/env bash
# Makes the stand-in PKI of the certifying centre: its CA and TSA, the users' PKCS#12 files, the
# revocation list that the OCSP stand-in reads (index.txt) and src/main/resources/cacerts.jks.
# Every password is 123456, cacerts.jks's is knca. Run it from this folder.
set -euo pipefail
PASS=123456
rm -f ./*.p12 ./*.pem index.txt token/*.p12
mkdir -p token

keytool -genkeypair -keystore ca.p12 -storepass $PASS -alias ca -keyalg RSA -keysize 2048 -validity 10950 \
    -dname "CN=Stand-in Root CA, O=Stand-in Certifying Centre, C=KZ" \
    -ext BasicConstraints:critical=ca:true -ext KeyUsage:critical=keyCertSign,cRLSign
keytool -exportcert -keystore ca.p12 -storepass $PASS -alias ca -rfc -file ca.pem

# issue FILE ALIAS DN CA_FILE [keytool -gencert options...]: a key in FILE.p12, its certificate
# issued by CA_FILE.p12, the CA's certificate beside it; its serial goes to index.txt as good.
issue() {
    local file=$1 alias=$2 dn=$3 ca=$4
    shift 4
    keytool -genkeypair -keystore "$file.p12" -storepass $PASS -alias "$alias" -keyalg RSA -keysize 2048 -dname "$dn"
    keytool -certreq -keystore "$file.p12" -storepass $PASS -alias "$alias" \
        | keytool -gencert -keystore "$ca.p12" -storepass $PASS -alias ca -rfc -outfile reply.pem "$@"
    keytool -exportcert -keystore "$ca.p12" -storepass $PASS -alias ca -rfc -file issuer.pem
    keytool -list -keystore "$file.p12" -storepass $PASS -alias issuer > /dev/null 2>&1 \
        || keytool -importcert -keystore "$file.p12" -storepass $PASS -alias issuer -file issuer.pem -noprompt
    keytool -importcert -keystore "$file.p12" -storepass $PASS -alias "$alias" -file reply.pem -noprompt
    SERIAL=$(openssl x509 -in reply.pem -noout -serial | cut -d= -f2)
    echo "$SERIAL V" >> index.txt
    rm reply.pem issuer.pem
}
SIGN="-ext KeyUsage:critical=digitalSignature,nonRepudiation -validity 3650"

issue tsa tsa "CN=Stand-in TSA, O=Stand-in Certifying Centre, C=KZ" ca \
    -ext KeyUsage:critical=digitalSignature -ext ExtendedKeyUsage:critical=timeStamping -validity 3650
issue user user "CN=Signer One, SERIALNUMBER=IIN880101300011, C=KZ" ca $SIGN
issue two first "CN=Signer First, SERIALNUMBER=IIN880101300022, C=KZ" ca $SIGN
issue two second "CN=Signer Second, SERIALNUMBER=IIN880101300033, C=KZ" ca $SIGN
issue auth auth "CN=Auth Only, SERIALNUMBER=IIN880101300044, C=KZ" ca \
    -ext KeyUsage:critical=digitalSignature,keyEncipherment -validity 3650
issue expired expired "CN=Signer Expired, SERIALNUMBER=IIN880101300055, C=KZ" ca \
    -ext KeyUsage:critical=digitalSignature,nonRepudiation -startdate -2y -validity 365
issue token/slot1 slot1 "CN=Token Signer, SERIALNUMBER=IIN880101300066, C=KZ" ca $SIGN
issue revoked revoked "CN=Signer Revoked, SERIALNUMBER=IIN880101300077, C=KZ" ca $SIGN
sed -i "\$s/ V\$/ R $(date -u +%Y-%m-%dT%H:%M:%SZ)/" index.txt

keytool -genkeypair -keystore foreign-ca.p12 -storepass $PASS -alias ca -keyalg RSA -keysize 2048 -validity 10950 \
    -dname "CN=Foreign CA, C=KZ" -ext BasicConstraints:critical=ca:true -ext KeyUsage:critical=keyCertSign
issue foreign foreign "CN=Signer Foreign, SERIALNUMBER=IIN880101300088, C=KZ" foreign-ca $SIGN
sed -i '$d' index.txt
rm foreign-ca.p12

# keytool takes no password under 6 characters: the JDK writes cacerts.jks itself.
SOURCE=$(mktemp -d)/MakeCacerts.java
cat > "$SOURCE" <<'JAVA'
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

class MakeCacerts {
    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("ca.pem")));
        try (FileOutputStream out = new FileOutputStream("../../src/main/resources/cacerts.jks")) {
            store.store(out, "knca".toCharArray());
        }
    }
}
JAVA
java "$SOURCE"
rm ca.pem
