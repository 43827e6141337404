package it.jalvedex.check;

public interface ItemView {

  String getId();

  Component display();


}
