// The packet library's recipe data (RecipeData), as ShapedRecipe and BasicOutcome implement it: a marker.
package it.jalvedex.check;

public interface CheckOutcome {
}
