// Stand-in for the platform's bill-source contract: only its transfer-state enum is used.
package site.obvoro.common.core;

public interface IBillSource {

    /** Whether a document was transferred to a bill (stored as ordinal, 0 = 待抛转). */
    enum ToBillTypeEnum {
        待抛转, 已抛转
    }
}
