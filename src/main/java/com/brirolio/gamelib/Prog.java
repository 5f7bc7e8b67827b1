package com.brirolio.gamelib;

public class Prog {

	public static boolean nameok(String name) {
		if (name.length() < 1) // sécurité
			return false;
		// The \w pattern accepts digits anywhere, so a leading digit is rejected here: "a1"
		// passes, "1a" fails.
		if (Character.isDigit(name.charAt(0)))
			return false; // ne démarre pas par un chiffre ou
		return name.matches("\\w+"); // que des lettres/chiffres/_
	}

}
