/*
 * Models a trusted-domain entry read from a directory: its security identifier, the name of its
 * trust partner and the direction of the trust. The direction is stored in the directory as an
 * integer, and the nested TrustDirection enum converts it both ways.
 * setTrustDirectionByDirectoryValue is the only way to set the direction. getCanonicalForm always
 * throws, so this object never gets a canonical form.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

public class LdapTrustedDomain extends LdapObject {

    public enum TrustDirection {
        Disabled(0),
        Inbound(1),
        Outbound(2),
        BiDirectional(3);

        private int trustDirectionInDirectory;

        TrustDirection(int trustDirectionInDirectory) {
            this.trustDirectionInDirectory = trustDirectionInDirectory;
        }

        public int getTrustDirectionInDirectory() {
            return trustDirectionInDirectory;
        }

        /**
         * Scans all four constants in turn. A value outside 0 to 3, such as 5, matches none of
         * them and throws a RuntimeException rather than returning null.
         */
        public static TrustDirection getByTrustDirectionInDirectory(int trustDirectionInDirectory) {
            for (TrustDirection trustDirection : values()) {
                if (trustDirection.getTrustDirectionInDirectory() == trustDirectionInDirectory) {
                    return trustDirection;
                }
            }
            throw new RuntimeException("Invalid trust direction " + trustDirectionInDirectory);
        }
    }

    public enum DefaultFields {
        trustPartner,
        trustDirection,
        securityIdentifier
    }

    public static final String TYPE = "trustedDomain";

    private String sid;
    private TrustDirection trustDirection;
    private String trustPartner;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public TrustDirection getTrustDirection() {
        return trustDirection;
    }

    public void setTrustDirectionByDirectoryValue(int trustDirectionInDirectory) {
        this.trustDirection = TrustDirection.getByTrustDirectionInDirectory(trustDirectionInDirectory);
    }

    public String getTrustPartner() {
        return trustPartner;
    }

    public void setTrustPartner(String trustPartner) {
        // A null partner is ignored and any earlier value is kept. Any other value is lowercased
        // with String.toLowerCase, which uses the default locale.
        if (trustPartner != null) {
            this.trustPartner = trustPartner.toLowerCase();
        }
    }

    @Override
    public CanonicalObject getCanonicalForm() {
        throw new UnsupportedOperationException("UnSyncable Object. No need of canonical form");
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
