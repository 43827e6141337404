package it.jalvedex.check;

import java.util.List;

class LoListAdapter extends Token<List<Component>> {
}
