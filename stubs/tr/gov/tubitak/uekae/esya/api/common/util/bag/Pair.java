// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.common.util.bag;

public record Pair<A, B>(A first, B second) {
}
