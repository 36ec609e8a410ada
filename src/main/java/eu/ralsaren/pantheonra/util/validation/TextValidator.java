/*
 * Classifies a raw string: validate checks only for emptiness, validateNumerical also needs the
 * text to parse as a double, and validatePin needs numeric text of at least four characters.
 */
package eu.ralsaren.pantheonra.util.validation;

import eu.ralsaren.pantheonra.util.Format;

public class TextValidator
{
    public static ValidationResult validate(String text)
    {
        if(Format.isEmpty(text))
            return ValidationResult.TEXT_REQUIRED;
        
        return ValidationResult.OK;
    }

    public static ValidationResult validateNumerical(String text)
    {
        if(Format.isEmpty(text))
        {
            return ValidationResult.TEXT_REQUIRED;
        }
        
        try
        {
            // The parsed value is discarded and only whether parsing throws matters, so "1e3" or "
            // 12 " count as numbers.
            double d = Double.parseDouble(text);
        }
        catch (NumberFormatException nfe)
        {
            return ValidationResult.NUMBER_REQUIRED;
        }
        
        return ValidationResult.OK;
    }

    public static ValidationResult validatePin(String text)
    {
        if(Format.isEmpty(text))
        {
            return ValidationResult.TEXT_REQUIRED;
        }

        // Checks run in order, so "12a" gives NUMBER_REQUIRED rather than TEXT_TOO_SHORT, while
        // "123" gives TEXT_TOO_SHORT.
        if (!Format.isNumeric(text)) // no letters allowed
        {
            return ValidationResult.NUMBER_REQUIRED;
        }

        if(text.length() < 4)
        {
            return ValidationResult.TEXT_TOO_SHORT;
        }

        return ValidationResult.OK;
    }
}
