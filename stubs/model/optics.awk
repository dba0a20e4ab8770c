# Stand-in for the model programs' optics: the linear thin-lens optics of a ring, shared by the
# tracy and elegant stand-ins. Reads lines "NAME: TYPE, L=.., K1=.., ANGLE=.., KICK=.." in beamline
# order ("!" starts a comment), then an optional attribute file whose MULT order 0 entries add the
# kicks b1 (horizontal) and a1 (vertical) to the element of that index (0 is the first one).
# Prints a row an element, at its exit: name s alphax betax psix etax etaxp alphay betay psiy etay
# etayp x xp y yp. Exits 1 when the ring is unstable.
function trim(s) { gsub(/^[ \t]+|[ \t]+$/, "", s); return s }
# Moves v = (u, u') through element i in plane p (1 x, 2 y); src 1 adds the bend's dispersion
# kick, src 2 the orbit kicks.
function step(i, p, v, src) {
	v[1] += L[i] * v[2]
	if (type[i] == "QUAD") v[2] += (p == 1 ? -1 : 1) * K1[i] * L[i] * v[1]
	if (src == 1 && p == 1) v[2] += ANGLE[i]
	if (src == 2) v[2] += kick[i, p]
}
# Sets M to the one-turn matrix of plane p and v to the periodic solution of the source src.
function turn(p, src, v,   i, u, w, d1, d2, det) {
	u[1] = 1; u[2] = 0; w[1] = 0; w[2] = 1; v[1] = v[2] = 0
	for (i = 1; i <= n; i++) { step(i, p, u, 0); step(i, p, w, 0); step(i, p, v, src) }
	M11 = u[1]; M12 = w[1]; M21 = u[2]; M22 = w[2]
	det = (1 - M11) * (1 - M22) - M12 * M21
	d1 = v[1]; d2 = v[2]
	v[1] = ((1 - M22) * d1 + M12 * d2) / det
	v[2] = (M21 * d1 + (1 - M11) * d2) / det
}
BEGIN { FS = ","; CONVFMT = OFMT = "%.10g" }
FNR == 1 { file++ }
/^[ \t]*(!|$)/ { next }
file == 1 {
	split($1, head, ":"); name[++n] = trim(head[1]); type[n] = toupper(trim(head[2]))
	for (f = 2; f <= NF; f++) {
		split($f, kv, "="); key = toupper(trim(kv[1]))
		if (key == "L") L[n] = kv[2]; else if (key == "K1") K1[n] = kv[2]
		else if (key == "ANGLE") ANGLE[n] = kv[2]
		else if (key == "KICK") kick[n, type[n] == "VKICK" ? 2 : 1] = kv[2]
	}
}
file == 2 {
	delete attr; for (f = 1; f <= NF; f++) { split($f, kv, "="); attr[kv[1]] = kv[2] }
	if (attr["type"] == "MULT" && attr["order"] == 0) { kick[attr["index"] + 1, 1] += attr["b1"]; kick[attr["index"] + 1, 2] += attr["a1"] }
}
END {
	for (p = 1; p <= 2; p++) {
		turn(p, 0, v)
		c = (M11 + M22) / 2
		if (c * c >= 1) { print "unstable lattice" > "/dev/stderr"; exit 1 }
		sn = (M12 > 0 ? 1 : -1) * sqrt(1 - c * c)
		beta[p] = M12 / sn; alpha[p] = (M11 - M22) / (2 * sn); psi[p] = 0
		turn(p, 1, eta); disp[p, 1] = eta[1]; disp[p, 2] = eta[2]
		turn(p, 2, co); orbit[p, 1] = co[1]; orbit[p, 2] = co[2]
	}
	for (i = 1; i <= n; i++) {
		s += L[i]; row = name[i] " " s
		for (p = 1; p <= 2; p++) {
			# the element's matrix [[a, b], [c, d]] from the two unit vectors
			u[1] = 1; u[2] = 0; step(i, p, u, 0); w[1] = 0; w[2] = 1; step(i, p, w, 0)
			a = u[1]; b = w[1]; cc = u[2]; d = w[2]; g = (1 + alpha[p] ^ 2) / beta[p]
			psi[p] += atan2(b, a * beta[p] - b * alpha[p])
			nb = a * a * beta[p] - 2 * a * b * alpha[p] + b * b * g
			alpha[p] = -a * cc * beta[p] + (a * d + b * cc) * alpha[p] - b * d * g; beta[p] = nb
			v[1] = disp[p, 1]; v[2] = disp[p, 2]; step(i, p, v, 1); disp[p, 1] = v[1]; disp[p, 2] = v[2]
			v[1] = orbit[p, 1]; v[2] = orbit[p, 2]; step(i, p, v, 2); orbit[p, 1] = v[1]; orbit[p, 2] = v[2]
			row = row " " alpha[p] " " beta[p] " " psi[p] " " disp[p, 1] " " disp[p, 2]
		}
		print row, orbit[1, 1], orbit[1, 2], orbit[2, 1], orbit[2, 2]
	}
}
