// Stand-in for Node built-ins that Showdown loads but never calls in a battle.
