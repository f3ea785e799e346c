#!/bin/sh
# Remakes FutotarsV5.db from FutotarsV5.sql (needs the sqlite3 CLI).
cd "$(dirname "$0")" && rm -f FutotarsV5.db && sqlite3 FutotarsV5.db < FutotarsV5.sql
