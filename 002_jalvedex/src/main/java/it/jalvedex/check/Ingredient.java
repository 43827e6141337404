// The packet library's recipe ingredient (Ingredient), as ShapedRecipe and BasicOutcome hold it: they only keep it.
package it.jalvedex.check;

public class Ingredient {
}
