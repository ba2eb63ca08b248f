#!/usr/bin/env bash
# Printer stand-in, not a real printer: CUPS with a PDF printer from Debian's packages (cups,
# printer-driver-cups-pdf, and cups-bsd for the lpr command that Java prints through). It starts
# cupsd and sets up the queue "PDF" as the system default; each printed job lands as a PDF file
# in ~/PDF of the user who printed it.
set -euo pipefail
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || [ ! -e /usr/lib/cups/backend/cups-pdf ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y cups printer-driver-cups-pdf cups-bsd
fi
pgrep -x cupsd >/dev/null || cupsd
for _ in $(seq 40); do lpstat -r >/dev/null 2>&1 && break; sleep 0.25; done
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
echo "printer stand-in ready: queue PDF (system default), jobs land in ~/PDF"
