// Stand-in for the kalkan provider library: how a service is asked.
package kz.gov.quaberex.reference;

public enum KNCAServiceRequestMethod {
    GET
}
