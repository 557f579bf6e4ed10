#!/usr/bin/env bash
# Signs a demo user in at the identity stand-in (authorization code with PKCE, as the Workbench does)
# and prints the user's access token: admin's completes the first-run setup; approver is the second person.
# Usage: scripts/demo-sign-in.sh [-u admin|approver] [ISSUER] [WORKBENCH_URL]   (secrets from /run/secrets/tdp-demo)
set -euo pipefail
user=admin password_file=tdp.login.user.password
if [ "${1:-}" = -u ]; then user=$2; shift 2; fi
if [ "$user" != admin ]; then password_file=tdp.login.$user.password; fi
issuer=${1:-${TDP_LOGIN_ISSUER:-http://127.0.0.1:8180}}
workbench=${2:-${TDP_WORKBENCH_URL:-http://127.0.0.1:8080}}
secrets=${TDP_DEMO_SECRETS_DIR:-/run/secrets/tdp-demo}
redirect="$workbench/gateway/login/oauth2/code/workbench"
jar=$(mktemp); trap 'rm -f "$jar"' EXIT
verifier=$(openssl rand -hex 32)
challenge=$(printf '%s' "$verifier" | openssl dgst -sha256 -binary | openssl base64 -A | tr '+/' '-_' | tr -d '=')
curl -sf -c "$jar" -b "$jar" -o /dev/null -G "$issuer/oauth2/authorize" --data-urlencode response_type=code \
  --data-urlencode client_id=tdp-workbench --data-urlencode "redirect_uri=$redirect" --data-urlencode scope=openid \
  --data-urlencode state=demo --data-urlencode "code_challenge=$challenge" --data-urlencode code_challenge_method=S256
csrf=$(curl -sf -c "$jar" -b "$jar" "$issuer/login" | grep -o 'name="_csrf" type="hidden" value="[^"]*"' | sed 's/.*value="//;s/"$//')
next=$(curl -sf -c "$jar" -b "$jar" -o /dev/null -w '%{redirect_url}' "$issuer/login" --data-urlencode "username=$user" \
  --data-urlencode "password=$(cat "$secrets/$password_file")" --data-urlencode "_csrf=$csrf")
code=$(curl -sf -c "$jar" -b "$jar" -o /dev/null -w '%{redirect_url}' "$next" | sed -n 's/.*[?&]code=\([^&]*\).*/\1/p')
curl -sf -u "tdp-workbench:$(cat "$secrets/tdp.login.workbench.client-secret")" "$issuer/oauth2/token" \
  --data-urlencode grant_type=authorization_code --data-urlencode "code=$code" \
  --data-urlencode "redirect_uri=$redirect" --data-urlencode "code_verifier=$verifier" \
  | python3 -c 'import json,sys; print(json.load(sys.stdin)["access_token"])'
