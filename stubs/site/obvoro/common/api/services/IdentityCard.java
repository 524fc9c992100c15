// Stand-in helper of the outside identity checks: the check digit of an 18-digit ID card number.
package site.obvoro.common.api.services;

class IdentityCard {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECKS = "10X98765432";

    static boolean isValid(String card) {
        if (!card.matches("\\d{17}[0-9Xx]"))
            return false;
        int sum = 0;
        for (int i = 0; i < 17; i++)
            sum += (card.charAt(i) - '0') * WEIGHTS[i];
        return Character.toUpperCase(card.charAt(17)) == CHECKS.charAt(sum % 11);
    }
}
