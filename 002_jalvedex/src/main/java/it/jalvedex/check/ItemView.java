package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

public interface ItemView {

  String getId();

  Component display();


}
