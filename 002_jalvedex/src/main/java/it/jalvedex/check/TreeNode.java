/*
 * Named node that can also report its parent, wrapped in an Optional.
 */
package it.jalvedex.check;

import java.util.Optional;

public interface TreeNode extends Named, LegacyNamed {
    Optional<TreeNode> getParent();
}
